/*
 * Holds one row of the like list as plain strings; the adapter in this package reads the fields
 * directly.
 */
package com.alvolia.android.dating.doodoo.Common;

/**
 * One member who liked the user. seq is the member's id, sent back as like_user_id.
 */
public final class LikeItem {

    String seq;
    String nickname;
    String profile;
    String photoUrl;

    public LikeItem(String seq, String nickname, String profile, String photoUrl) {

        this.seq = seq;
        this.nickname = nickname;
        this.profile = profile;
        this.photoUrl = photoUrl;
    }
}
