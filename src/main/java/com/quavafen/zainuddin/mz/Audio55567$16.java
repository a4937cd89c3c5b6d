/*
 * Download callback tied to one AudioItem. When a download finishes, it hands that item and the
 * result to the outer object through access$3300. Status messages with code -3 or -1 are stored as
 * the outer downloadErrorMessage.
 */
package com.quavafen.zainuddin.mz;

final class Audio55567$16 implements HtmlFetchTask.DownloadCallback {
    final Audio55567 outer;
    final AudioItem item;

    Audio55567$16(final Audio55567 audio55567, final AudioItem item) {
        this.outer = audio55567;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult downloadResult) {
        Audio55567.access$3300(this.outer, this.item, downloadResult);
    }

    @Override
    public final void onDownloadStatus(final String s, final int n) {
        // Any other code leaves downloadErrorMessage untouched, so it keeps the last message that
        // came with -3 or -1.
        if (n == -3 || n == -1) {
            this.outer.downloadErrorMessage = s;
        }
    }
}
