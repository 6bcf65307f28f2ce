/*
 * Queries the device's MediaStore through a ContentResolver and groups its images into buckets
 * (folders). init must run once with a Context before any query, since every query uses the
 * resolver it stores. getImagesBucketList drives the main path: loadImages first reads thumbnail
 * rows into a map from image id to thumbnail path. It then reads every image row, skips small
 * files, and files each remaining image by bucket id into an ImageSet whose entries carry both the
 * full path and the thumbnail path. The buckets are cached in bucketMap and reused until a refresh
 * is requested; loadAlbums and getImagePath are separate lookups for audio albums and for a single
 * image's file path.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Log;

import com.torbero.entity.AlbumImage;
import com.torbero.entity.ImageSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/*
 与SD卡上媒体数据库MediaStore进行交互
 主要功能分4部分
 1、加载本地所有图片
 2、加载分类专辑目录
 3、加载分类专辑内图片
 4、加载某图片的真实地址
 
 想要与MediaStore交互，需要getContentResolver.query(uri...)进行查询，
 返回Cursor（游标）
 */
public class MediaStoreHelper {
    final String TAG = getClass().getSimpleName();
    
    private static MediaStoreHelper instance = null;
    
    Context context;
    ContentResolver contentResolver;
    
    /**
     * Maps an image id, as a string, to its thumbnail file path; filled by loadThumbnails and read
     * by loadImages. It is never cleared here, so a reload adds to or overwrites entries but keeps
     * the rest.
     */
    HashMap<String, String> thumbnailPaths = new HashMap<String, String>();
    /**
     * One map per album row; loadAlbums appends to it on every call and nothing here clears it.
     */
    List<HashMap<String, String>> albumList = new ArrayList<HashMap<String, String>>();
    /**
     * Maps a bucket id to its ImageSet; it is valid while loaded is true, and getImagesBucketList
     * clears it before rebuilding.
     */
    HashMap<String, ImageSet> bucketMap = new HashMap<String, ImageSet>();
    
    boolean loaded = false;
    
    private MediaStoreHelper(){
        
    }
    
    /*
     * 获取实例
     */
    public static MediaStoreHelper getHelper(){
        if (instance == null) instance = new MediaStoreHelper();
        return instance;
    }
    
    /*
     * 初始化
     */
    public void init(Context context){
        // Only the first Context given is kept, together with its resolver; later calls change
        // nothing.
        if (this.context == null) {
            this.context = context;
            contentResolver = this.context.getContentResolver();
        }
    }
    
    private void loadThumbnails(){
        String[] projection = new String[] {
                Thumbnails._ID,
                Thumbnails.IMAGE_ID,
                Thumbnails.DATA
        };

        // Reads all thumbnail rows from external storage, unfiltered and unsorted.
        Cursor cursor = contentResolver.query(
                Thumbnails.EXTERNAL_CONTENT_URI,
                projection,
                null, // selection
                null, // selectionArgs
                null  // sortOrder
        );
        
        readThumbnailCursor(cursor);
        cursor.close();
    }
    
    /*
     * 读取缩略图，按原图id记录缩略图路径
     */
    private void readThumbnailCursor(Cursor cur){
        // An empty cursor leaves thumbnailPaths unchanged.
        if (cur.moveToFirst()) {
            int _idColumn = cur.getColumnIndex(Thumbnails._ID);
            int image_idColumn = cur.getColumnIndex(Thumbnails.IMAGE_ID);
            int dataColumn = cur.getColumnIndex(Thumbnails.DATA);
            
            String image_path;
            int _id, image_id;
            do {
                // Get the field values
                _id = cur.getInt(_idColumn);
                image_id = cur.getInt(image_idColumn);
                image_path = cur.getString(dataColumn);
                
                // Keyed by the original image's id as a string, so loadImages can look it up by
                // the image's _ID; a later row for the same image replaces the earlier one, so the
                // last row read wins.
                thumbnailPaths.put(image_id + "", image_path);
            } while (cur.moveToNext());
        }
    }
    
    /*
     * 读专辑列表
     */
    void loadAlbums(){
        // Columns are named by literal strings, and readAlbumCursor has to use the same names to
        // find them.
        String[] projection = new String[] {
                "_id", "album", "album_art",
                "album_key", "artist", "numsongs"
        };

        Cursor cursor = contentResolver.query(
                Albums.EXTERNAL_CONTENT_URI,
                projection,
                null, // selection
                null, // selectionArgs
                null  // sortOrder
        );
        
        readAlbumCursor(cursor);
        cursor.close();
    }
    
    private void readAlbumCursor(Cursor cur){
        if (cur.moveToFirst()) {
            int _idColumn = cur.getColumnIndex("_id");
            int albumColumn = cur.getColumnIndex("album");
            int albumArtColumn = cur.getColumnIndex("album_art");
            int albumKeyColumn = cur.getColumnIndex("album_key");
            int artistColumn = cur.getColumnIndex("artist");
            int numOfSongsColumn = cur.getColumnIndex("numsongs");
            
            int _id, numOfSongs;
            String album, albumArt, albumKey, artist;
            do {
                _id = cur.getInt(_idColumn);
                album = cur.getString(albumColumn);
                albumArt = cur.getString(albumArtColumn);
                albumKey = cur.getString(albumKeyColumn);
                artist = cur.getString(artistColumn);
                numOfSongs = cur.getInt(numOfSongsColumn);
                
                Log.i(TAG, _id + " album:" + album + " albumArt:" + albumArt +
                        "albumKey: " + albumKey + " artist: " + artist +
                        " numOfSongs: " + numOfSongs + "---");
                
                // Each row becomes a map with renamed keys (album_art becomes albumArt, album_key
                // becomes albumKey, numsongs becomes numOfSongs), and numeric values are stored as
                // strings.
                HashMap<String, String> hash = new HashMap<String, String>();
                hash.put("_id", _id + "");
                hash.put("album", album);
                hash.put("albumArt", albumArt);
                hash.put("albumKey", albumKey);
                hash.put("artist", artist);
                hash.put("numOfSongs", numOfSongs + "");
                
                albumList.add(hash);
            } while (cur.moveToNext());
        }
    }

    /**
     * Adds to whatever bucketMap already holds, so bucket counts keep growing unless the map is
     * cleared first, as getImagesBucketList does.
     */
    void loadImages(){
        /*
         * 组装图片数据列表结构
         * 
         * [bucket1]-[thumbnail1(s)][unthumbnail1(b)] 小图跟原图可放一起
         *          [thumbnail2(s)][unthumbnail2(b)]
         *          ...
         * [bucket2]-...
         * [bucket3]-...
         *  ...
         * 
         */
        long startTime = System.currentTimeMillis();
        
        // Thumbnails must be read first, because each image looks up its small url in
        // thumbnailPaths while it is being read.
        loadThumbnails();//在这里加载所有小图信息

        /*
         * 获取所需要的图片字段
         */
        final String[] columns = new String[] { 
                MediaStore.Images.Media._ID,          
                MediaStore.Images.Media.BUCKET_ID,      
                MediaStore.Images.Media.PICASA_ID,      
                MediaStore.Images.Media.DATA,      
                MediaStore.Images.Media.DISPLAY_NAME,        
                MediaStore.Images.Media.TITLE,     
                MediaStore.Images.Media.SIZE,        
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,        
                MediaStore.Images.Media.DATE_MODIFIED,      
                MediaStore.Images.Media.ORIENTATION };
        
        // With no selection and no sort order, row order, and so the order of images within each
        // bucket, is whatever the provider returns.
        Cursor cur = contentResolver.query(       
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, null);
        if (cur.moveToFirst()) {
            
            // Unlike getColumnIndex, getColumnIndexOrThrow throws if a column is missing, so an
            // unexpected schema fails here and not later with an index of -1.
            int photoIDIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);      
            int photoPathIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);      
            int photoNameIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);      
            int photoTitleIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);      
            int photoSizeIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            int bucketDisplayNameIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int bucketIdIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
            int picasaIdIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.PICASA_ID);
            // 时间      
            int dateModifiedIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
            // 旋转角度     
            int orientationIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);

            
            
            ImageSet bucket;
            String _id;
            String mediaPath;
            String mediaName;
            String mediaTitle;
            int mediaSize;
            String bucketId;
            String bucketName;
            String picasaId;
            int dateModified;
            int orientation;
            AlbumImage imageItem;
            int cunt = cur.getCount();      
            do {      
                _id = cur.getString(photoIDIndex);      
                mediaName = cur.getString(photoNameIndex);      
                mediaPath = cur.getString(photoPathIndex);      
                mediaTitle = cur.getString(photoTitleIndex);      
                mediaSize = cur.getInt(photoSizeIndex);      
                bucketName = cur.getString(bucketDisplayNameIndex);      
                bucketId = cur.getString(bucketIdIndex);      
                picasaId = cur.getString(picasaIdIndex);      
                dateModified = cur.getInt(dateModifiedIndex);      
                orientation = cur.getInt(orientationIndex);
                // Only files larger than 20 * 1024 = 20480 bytes are listed: a file of exactly
                // 20480 bytes is skipped and one of 20481 bytes is kept.
                if (mediaSize > 20 * 1024) {
                    bucket = bucketMap.get(bucketId);
                    // The first image seen for a bucket creates its ImageSet, which takes its name
                    // from that row's bucket display name.
                    if (bucket == null) {
                        bucket = new ImageSet();
                        bucketMap.put(bucketId, bucket);

                        bucket.imgList = new ArrayList<AlbumImage>();
                        bucket.name = bucketName;
                    }
                    // count goes up once for every image added to this bucket.
                    bucket.count ++;
                    imageItem = new AlbumImage();
                    imageItem.setId(_id);
                    imageItem.setUrl_big(mediaPath);
                    // Null when no thumbnail row exists for this image id.
                    imageItem.setUrl_small(thumbnailPaths.get(_id));
                    imageItem.setDate_modified(dateModified);
                    imageItem.setOrientation(orientation);
                    bucket.imgList.add(imageItem);
                }
                
                
            } while (cur.moveToNext());
        }
        
        cur.close();
        // Logs each bucket's id, name and image count.
        Iterator<Entry<String, ImageSet>> itr = bucketMap.entrySet().iterator();
        Entry<String, ImageSet> entry = null;
        ImageSet bucket = null;
        AlbumImage image = null;
        while (itr.hasNext()) {
            entry = itr.next();
            bucket = entry.getValue();
            Log.d(TAG, entry.getKey() + ", " + bucket.name + ", " + bucket.count + " ---------- ");
            for (int i = 0; i < bucket.imgList.size(); i ++) {
                image = bucket.imgList.get(i);
            }
        }
        
        // Set only after a full pass; getImagesBucketList reuses bucketMap for as long as this
        // stays true.
        loaded = true;//已经缓存过
        
        long endTime = System.currentTimeMillis();
        Log.d(TAG, "use time: " + (endTime - startTime) + " ms");
    }
    
    /*
     * 获取图片专辑列表
     * @return 专辑列表集合(List<ImageSet>)
     * 注意考虑刷新
     */
    public List<ImageSet> getImagesBucketList(boolean refresh) {
        // The condition reduces to refresh || !loaded: refresh=false with loaded=true reuses the
        // cache, and any other case reloads.
        if (refresh || !refresh && !loaded) {//需要刷新
            // Clearing first keeps the new counts and lists from adding to those of the previous
            // pass.
            bucketMap.clear();//清楚原来的
            loadImages();
        }
        // Each call builds a new list, but it holds the same ImageSet objects as the cache; its
        // order follows HashMap iteration, not bucket names.
        List<ImageSet> tmpList = new ArrayList<ImageSet>();
        Iterator<Entry<String, ImageSet>> itr = bucketMap.entrySet().iterator();
        Entry<String, ImageSet> entry = null;
        while (itr.hasNext()) {
            entry = itr.next();
            tmpList.add(entry.getValue());
        }
        return tmpList;
    }
    
    /*
     * 根据图片id获取该图片的真实地址
     */
    String getImagePath(String image_id) {

        String path = null;

        Log.i(TAG, "---(^o^)----" + image_id);
        String[] projection = { Media._ID, Media.DATA };

        // The id is bound to the _id=? placeholder as a selection argument rather than written
        // into the selection text.
        Cursor cursor = contentResolver.query(

        Media.EXTERNAL_CONTENT_URI, projection, "_id=?", new String[] { image_id }, null);

        // path stays null when the cursor is null or no image has this id.
        if (cursor != null) {

            if (cursor.moveToFirst()) {

                path = cursor.getString(cursor.getColumnIndex(Media.DATA));
            }
            cursor.close();
        }

        return path;
    }
}
