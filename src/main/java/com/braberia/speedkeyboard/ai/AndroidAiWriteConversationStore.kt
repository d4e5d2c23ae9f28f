/*
 * Delegates every AiChatHistoryStore call to a BoundedAiChatHistoryStore over its own no-backup
 * conversations file and identifier string.
 */
package com.braberia.speedkeyboard.ai

import android.content.Context
import java.io.File

class AndroidAiWriteConversationStore(context: Context) : AiChatHistoryStore by BoundedAiChatHistoryStore(
    backend = AndroidAiChatHistoryBackend(File(
        context.applicationContext.noBackupFilesDir,
        "ai-write-conversations-v1.db",
    ), "speed.ai.write.conversations.v1"),
)
