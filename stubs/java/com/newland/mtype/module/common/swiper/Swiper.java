// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.swiper;

import com.newland.mtype.module.common.pin.WorkingKey;

public interface Swiper {

    /** Tracks of the card just swiped, encrypted under wk (see standin.Readers). */
    SwipResult readEncryptResult(SwiperReadModel[] models, WorkingKey wk, String alg, byte[] random, byte[] extra);

    SwipResult readEncryptResult(SwiperReadModel[] models, WorkingKey wk, String alg);
}
