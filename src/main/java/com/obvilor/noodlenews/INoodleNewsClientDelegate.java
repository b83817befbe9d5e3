package com.obvilor.noodlenews;

import com.obvilor.noodlenews.promotion.Creative;

/** Told by NoodleNewsClient when a creative or the more-games page shows and goes. */
public interface INoodleNewsClientDelegate {
    void willShowCreative(Creative creative, boolean shouldMuteAudio);

    void didDismissCreative(Creative creative, boolean tookPositiveAction);

    void willShowMoreGames();

    void didDismissMoreGames();
}
