/*
 * Removes the loading dialog, drops the pending track info request, then shows the HTML info
 * dialog with the item's title and description and the track title, artist, album and shoutcast
 * fields blanked.
 */
package com.mivorio.dev842139.app994095;

// Shows the info dialog for the selected item without track info.
final class AudioInfoRunnable implements Runnable {
	final Audio551900 audio;
	final AudioItem item;

	AudioInfoRunnable(Audio551900 audio, AudioItem selectedTrack) {
		item = selectedTrack;
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio551900.DIALOG_LOADING_INFO);
		audio.clearTrackInfoRequest();
		audio.resetTrackInfoScroll();

		audio.infoTitle = item.title;
		
		// Blanking these fields keeps values left by an earlier lookup out of this dialog.
		audio.infoTrackTitle = "";
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.trackInfoShoutcast = "";

		audio.infoDescription = item.description;

		audio.infoDialogRequested = true;
		audio.showDialog(Audio551900.DIALOG_HTML_INFO);
	}
}
