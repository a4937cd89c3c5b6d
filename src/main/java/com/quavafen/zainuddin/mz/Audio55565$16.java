package com.quavafen.zainuddin.mz;

/**
 * Receives the result of fetching track info for an audio item. Also may
 * save lastBadHtml.
 */
final class Audio55565$16
implements HtmlFetchTask.LoadListener {
    final Audio55565 outer;
	final AudioItem item;

	Audio55565$16(Audio55565 outer, AudioItem resource) {
        this.outer = outer;
		this.item = resource;
	}

	@Override
	public final void onLoaded(FetchResult fetchResult) {
		outer.showTrackInfo(this.item, fetchResult);
	}

	@Override
	public final void restartPlayback(String htmlDoc, int lastBadCharRes) {
		// Only codes -3 and -1 keep the document in lastBadHtml. Any other value leaves it
		// unchanged.
		switch (lastBadCharRes) {
		case -3:
		case -1:
			outer.lastBadHtml = htmlDoc;
			break;
		}
	}
}
