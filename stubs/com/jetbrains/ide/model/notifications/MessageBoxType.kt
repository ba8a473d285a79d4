// Stand-in for the framework's message-box kinds.
package com.jetbrains.ide.model.notifications

enum class MessageBoxType { OK, OKCANCEL, YESNO, YESNOCANCEL }
