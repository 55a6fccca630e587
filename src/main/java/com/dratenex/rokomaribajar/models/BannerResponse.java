/*
 * Maps a banner list reply. data.banners holds one entry per banner, giving its id, platform,
 * image link and file name as plain strings.
 */
package com.dratenex.rokomaribajar.models;

import java.util.List;

public class BannerResponse {
    public Data data;

    public static class Data {
        public List<BannerData> banners;
    }

    public static class BannerData {
        public String id;
        public String platform;
        public String image_url;
        public String filename;
    }
}
