/*
 * Delegates every AiChatHistoryStore call to a BoundedAiChatHistoryStore over its own no-backup
 * history file and identifier string.
 */
package com.braberia.speedkeyboard.ai

import android.content.Context
import java.io.File

class AndroidAiWriteHistoryStore(context: Context) : AiChatHistoryStore by BoundedAiChatHistoryStore(
    backend = AndroidAiChatHistoryBackend(File(
        context.applicationContext.noBackupFilesDir,
        "ai-write-history-v1.db",
    ), "speed.ai.write.history.v1"),
)
