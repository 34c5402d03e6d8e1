/*
 * Shares the loaded posts between the post-list task that writes them and the list and tests that
 * read them.
 */
package com.db.dailybeauties.data;

import com.tumblr.jumblr.types.Post;

import java.util.List;

public class DBGallery {

    /**
     * The blog's posts loaded so far, null until the first page is loaded. A page from offset 0
     * replaces the list; a later page is added to the same list, which the adapter keeps.
     */
    public static List<Post> posts;
}
