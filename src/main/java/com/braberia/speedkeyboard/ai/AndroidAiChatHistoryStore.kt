/*
 * Builds a chat history store that delegates to a bounded store backed by an encrypted database in
 * the no-backup directory.
 */
package com.braberia.speedkeyboard.ai

import android.content.Context
import java.io.File

internal class AndroidAiChatHistoryStore(
    context: Context,
) : AiChatHistoryStore by BoundedAiChatHistoryStore(
    AndroidAiChatHistoryBackend(File(context.applicationContext.noBackupFilesDir, "ai-chat-history-v1.db"))
)
