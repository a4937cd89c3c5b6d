/*
 * Download callback for one AudioItem: it passes each result to Audio55573.access$3300 along with
 * that item.
 */
package com.quavafen.zainuddin.mz;

final class Audio55573$16 implements Downloader.Callback {

final Audio55573 this$0;
final AudioItem item;

Audio55573$16(Audio55573 this$0, AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
}

@Override
public final void onResult(DownloadResult result)
  {
    Audio55573.access$3300(this$0, this.item, result);
  }

  @Override
public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message in downloadError; any other code leaves downloadError
    // unchanged.
    if ((code == -3) || (code == -1))
    {
      this$0.downloadError = message;
    }
  }
}
