package com.mivorio.dev842139.app994095;

final class Audio551903ResetRunnable implements Runnable {
	final Audio551903 audio;
	final AudioItem item;
	
	Audio551903ResetRunnable(Audio551903 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio551903.access$5300(audio);
		Audio551903.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoGenre = "";
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		Audio551903.access$5100(audio);
		audio.trackInfoChanged = true;
		audio.showDialog(2);
	}
}
