/*
 * Plain holder for one history row. The history fragment fills title, artist and, in live mode,
 * the image URL, and leaves bigImageUrl and time empty.
 */
package com.calteto.mb04d72628;

public class Song {

    String title;
    String artist;
    String imageUrl;
    String bigImageUrl;
    String time;

    Song(String title, String artist, String image, String bigImage, String time){
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = image;
        this.bigImageUrl = bigImage;
    }
}
