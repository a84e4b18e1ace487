package com.mivorio.dev756127.app887496;

final class Audio460079$18 implements Runnable {
    final Audio460079 outer;
    final AudioItem item;

    Audio460079$18(Audio460079 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback path: it shows the info dialog using only the item's own title and
        // description.
        outer.removeDialog(3);
        Audio460079.access$5300(outer);
        Audio460079.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio460079.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
