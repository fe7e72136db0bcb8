/*
 * Folds consecutive repeats of a breadcrumb message into one file with a running count, using the
 * store's session id, sequence and context.
 */
package net.zalvovan.crash.impl;

import java.io.File;

final class DuplicateMessageTracker
{
    private BreadcrumbStore store;
    String lastMessage;
    int repeatCount;

    DuplicateMessageTracker(BreadcrumbStore store)
    {
        this.store = store;
        this.lastMessage = "";
        this.repeatCount = 0;
    }

    public String deduplicate(String message)
    {
        // Matches case-insensitively. If the last file was 005 and the sequence stands at 6,
        // decrementAndGet gives 5 and 005 is deleted. The caller's next getAndIncrement then
        // writes "x : occurred 2 times" back to 005. lastMessage keeps the plain text, so later
        // repeats still match.
        if (this.lastMessage.equalsIgnoreCase(message.toLowerCase()))
        {
            this.repeatCount++;
            String removeFileName = this.store.sessionId + "." + String.format("%03d", this.store.sequence.decrementAndGet()) + ".bc";
            File removeFile = new File(this.store.context.getFilesDir(), "/nmscrash//bc_current/" + removeFileName);
            CrashReportUtils.deleteFile(removeFile);
            String format = "%s : occurred %d times";
            message = String.format(format, new Object[] { message, Integer.valueOf(this.repeatCount) });
        }
        else
        {
            this.lastMessage = message;
            this.repeatCount = 1;
        }
        return message;
    }
}
