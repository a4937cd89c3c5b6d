package com.quavafen.zainuddin.mz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Mengendalikan penyimpanan, pembukaan dan perluasan playlist. Data disimpan ke
 * berkas dan penyediaan data (resource) dikendalikan oleh kelas statis
 * {@link Playlist.PlaylistLoader} (untuk penyimpanan ke dan pembukaan dari
 * berkas) dan {@link Playlist.PlaylistExpander} (untuk menyediakan data). Kelas
 * ini hanya bertanggung jawab untuk mengarahkan operasi-operasi ini dan
 * penjadwalan proses-proses background (membuka, menyimpan, memperluas).
 * <p>
 * Semua operasi di atas dilakukan dalam background dalam service ini.
 * Operasi-operasi ini dilakukan secara sekuen dengan referensi ke objek
 * loader/expander di atas disimpan sebagai variabel volatile sehingga dapat
 * dihentikan saat service dimatikan.
 * <p>
 * Sebagai perkecualian, juga sudah ada objek statis
 * {@link Audio55565_PlaylistManager#currentPlaylist} yang merujuk ke playlist
 * yang terakhir dibuka atau diperluas. Kelas-kelas lain yang berada dalam
 * proses yang sama dengan service ini dapat mengakses referensi pada objek ini
 * dengan menggunakan metoda <code>getCurrentPlaylist()</code>, namun tidak ada
 * jaminan kevalidan datanya.
 * <p>
 * Service ini bisa juga menerima permintaan untuk menghentikan pembukaan atau
 * perluasan data dengan mengirimkan "intent" dengan action
 * <code>com.quavafen.zainuddin.mz.Audio55565.PlaylistManager.action.CANCEL</code>.
 */
public class Audio55565_PlaylistManager extends IntentService {

    /**
     * SETTINGS_NAME is derived from this prefix, so changing it also changes the preferences file
     * that holds the persisted status.
     */
    private static final String ACTION_PREFIX = "com.quavafen.zainuddin.mz.Audio55565.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.quavafen.zainuddin.mz.PlaylistManager.extra.";
    /**
     * Drops the trailing dot, for example "...Audio55565.PlaylistManager." becomes
     * "...Audio55565.PlaylistManager".
     */
    private static final String SETTINGS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);    // Buang karakter titik

    /**
     * This is the in-memory copy. setStatus also persists the value so that the static readers,
     * which have no service instance, see it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread. It is never reset
     * once set.
     */
    private volatile boolean cancelled;  // Menandai bahwa pembukaan/perluasan dibatalkan secara paksa

    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio55565_PlaylistManager() {
        super("Audio55565_PlaylistManager");
    }

    /**
     * Membuat intent terhadap permintaan pembukaan playlist
     *
     * @param context   Konteks
     * @param filename  Nama file playlist yang akan dibuka
     * @return Intent yang bisa dikirimkan ke service ini
     */
    static Intent createLoadIntent( Context context, String filename ) {
        Intent intent = new Intent (
                ACTION_PREFIX + "action.LOAD", null, context, Audio55565_PlaylistManager.class );
        intent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
        // A maximum age of 0 disables the staleness check in loadPlaylist.
        intent.putExtra( EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L );
        return intent;
    }

    /**
     * Membuka playlist dari berkas dengan nama berkas disediakan melalui
     * {@link Playlist.PlaylistLoader}.
     * @param filename        Nama berkas playlist
     * @param maxAgeMillisecs Umur maksimum data; 0 berarti tanpa batas
     * @return Playlist yang dibuka dari nama berkas yang sudah disediakan. Bisa
     *         juga bernilai "null", misalnya jika berkas yang dimaksud tidak
     *         ditemukan atau datanya sudah kedaluwarsa.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if ( loader != null ) {
                long startTime = System.currentTimeMillis();
                loader.load( this, filename );
                if ( ! loader.isCancelled() && ! loader.isFailed() ) {
                    // Age of the saved data when loading began. For example, timestamp 1000 and
                    // startTime 5000 give an age of 4000 ms.
                    long ellapsedTime = startTime - loader.timestamp;
                    // A negative age means the stored timestamp is later than now, and it counts
                    // as stale too. This check applies only when maxAgeMillisecs is above 0.
                    if ( maxAgeMillisecs > 0L && ( ellapsedTime < 0L || ellapsedTime > maxAgeMillisecs ) ) {
                        setStatus( PlaylistStatus.STALE );
                    } else {
                        playlist = loader.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService is notified before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded( playlist );
                    }
                }
            }
        } catch ( FileNotFoundException e ) {
            setStatus( PlaylistStatus.NOT_FOUND );
        } catch ( IOException e ) {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works without a running service. It returns UNKNOWN when
     * no status was ever written.
     */
    static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences( SETTINGS_NAME, Context.MODE_PRIVATE );
        if ( settings != null && settings.contains( "STATUS" ) ) {
            // The stored string must be a PlaylistStatus constant name, because valueOf throws on
            // anything else.
            status = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    /**
     * Prefix action yang dikirimkan melalui intent service ini.
     *
     * @return Nilai prefix yang disimpan ke action.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Menyimpan referensi playlist yang sedang dibuka/disimpan saat ini.
     *
     * @param playlist Playlist
     */
    static void setCurrentPlaylist( Playlist playlist ) { currentPlaylist = playlist; }

    /**
     * Menyimpan playlist ke berkas dengan nama disediakan. Jika gagal, status
     * menjadi ERROR_SAVING dan broadcast error dikirimkan.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
        // broadcast.
        if ( playlist != null && filename != null && ! "".equals( filename ) ) {
            setStatus( PlaylistStatus.SAVING );
            loader = new Playlist.PlaylistLoader( playlist );
            if ( loader == null ) {
                return;
            }
            try {
                loader.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                broadcastPlaylistSaved( filename );
                // Returning here keeps a successful save out of the error path below.
                return;
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * Updates both copies of the status. broadcastError reads the field, and readStatus reads the
     * stored one.
     */
    private void setStatus( PlaylistStatus value ) {
        status = value;
        saveStatus( "STATUS", value );
    }

    /**
     * Membuat broadcast message bahwa playlist baru sudah disimpan
     *
     * @param filename File tempat menyimpan playlist tersebut
     */
    private void broadcastPlaylistSaved( String filename ) {
        Intent intent = new Intent();
        intent.setAction( ACTION_PREFIX + "broadcast" + ".PLAYLIST_SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
        broadcastManager.sendBroadcast( intent );
    }

    private void saveStatus( String key, PlaylistStatus value ) {
        SharedPreferences settings = getSharedPreferences( SETTINGS_NAME, Context.MODE_PRIVATE );
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString( key, value.name() );
                // commit writes synchronously, so the status is on disk before the next step runs.
                editor.commit();
            }
        }
    }

    // Mengirim broadcast error beserta status saat ini
    private void broadcastError( String filename, String playlistId ) {
        Intent intent = new Intent();
        intent.setAction( ACTION_PREFIX + "broadcast" + ".ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_PREFIX + "STATUS", status.name() );
        if ( filename != null ) intent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
        if ( playlistId != null ) intent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", playlistId );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * Memperoleh playlist yang sedang dibuka/disimpan saat ini
     *
     * @return Objek {@link Playlist} yang sedang dibuka/disimpan
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding( ContextWrapper contextWrapper ) { return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING; }
    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
        PlaylistStatus status = readStatus( contextWrapper );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
        PlaylistStatus status = readStatus( contextWrapper );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go only to receivers in this app's process. The manager must exist before
        // onHandleIntent runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled, so a playlist file being written is not cut off.
        if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isRunning() || loader.isPending() ) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) expander.cancel();
        super.onDestroy();
    }

    /**
     * Handler pesan, bisa menerima intent untuk membuka(load), menyimpan(save)
     * atau memperluas(expand) playlist. Permintaan pembatalan(cancel) diproses
     * di {@link #onStartCommand(Intent, int, int)}.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ( ACTION_PREFIX + "action.LOAD" ).equals( action ) ) {
                // LOADING is set before the filename check, so an invalid request still moves from
                // LOADING to ERROR_LOADING.
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
                // A missing extra means 86,400,000 ms (24 hours). createLoadIntent always sends 0,
                // which means no limit.
                long maxAgeMillisecs = intent.getLongExtra( EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L );
                if ( filename == null || "".equals( filename )  ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                } else {
                    Playlist loadedPlaylist = loadPlaylist( filename, maxAgeMillisecs );
                    // Catches a cancel that arrived through onStartCommand while loadPlaylist was
                    // running.
                    if ( cancelled ||
                            ( loader != null && loader.isCancelled() ) ||
                            ( expander != null && expander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    } else if ( loadedPlaylist != null ) {
                        if ( loadedPlaylist != null ) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction( ACTION_PREFIX + "broadcast" + ".PLAYLIST_LOADED" );
                            loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
                            loadedIntent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id );
                            broadcastManager.sendBroadcast( loadedIntent );
                        }
                    } else {
                        // STATUS carries whatever loadPlaylist left behind: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the loader reported failure without
                        // throwing.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction( ACTION_PREFIX + "broadcast" + ".PLAYLIST_NOT_LOADED" );
                        loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        loadedIntent.putExtra( EXTRA_PREFIX + "STATUS", status.name() );
                        loadedIntent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
                        broadcastManager.sendBroadcast( loadedIntent );
                    }
                }
            } else if ( ( ACTION_PREFIX + "action.EXPAND" ).equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                String playlistId = null;
                Playlist playlist;
                Playlist expandedPlaylist = null;
                // Expansion works on the last loaded or expanded playlist. Without one, the
                // request ends as ERROR_EXPANDING with no playlist id.
                playlist = currentPlaylist;
                if ( playlist != null ) {
                    playlistId = playlist.id;
                    // All four ids should be supplied, because the default 0 is not a valid
                    // resource id for getStringArray.
                    int filesResId = intent.getIntExtra( EXTRA_PREFIX + "FILES_RES_ID", 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_PREFIX + "TITLES_RES_ID", 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0 );
                    String filename = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
                    // Only an empty filename turns saving off. A null filename still leads to
                    // savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals( filename ) &&
                            intent.getBooleanExtra( EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false );
                    // A cancel received before expansion started.
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        return;
                    } else if ( playlist != null ) {
                        Resources resources = getResources();
                        if ( resources != null ) {
                            expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
                            if ( expander != null ) {
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes = resources.getStringArray( trackTypesResId );
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }
                    // A cancel that arrived during expand or build takes precedence over the
                    // built result.
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    } else if ( expandedPlaylist != null ) {
                        setStatus( PlaylistStatus.EXPANDED );
                        AudioService.onPlaylistExpanded( expandedPlaylist );
                        if ( expandedPlaylist != null ) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction( ACTION_PREFIX + "broadcast" + ".PLAYLIST_EXPANDED" );
                            expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Replaced before the broadcast, for the same reason as in the LOAD
                            // branch.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast( expandedIntent );
                        }
                        // Saving follows the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if ( saveAfterExpanding ) savePlaylist( expandedPlaylist, filename );
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ( ( ACTION_PREFIX + "action.SAVE" ).equals( action ) ) {
                setStatus( PlaylistStatus.SAVING );
                String filename = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
                // With no current playlist this ends as ERROR_SAVING.
                savePlaylist( currentPlaylist, filename );
            } else if ( ( ACTION_PREFIX + "action.CANCEL" ).equals( action ) ) {
                // Pembatalan sudah ditangani di onStartCommand
            }
        }
    }

    /**
     * Memproses permintaan pembatalan proses pembukaan/perluasan berkas
     * sebelum intent masuk ke antrean {@link #onHandleIntent(Intent)},
     * sehingga pembatalan langsung berlaku pada proses yang sedang berjalan.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // This runs on the main thread before the intent is queued, so it can stop work already
        // running on the worker thread. The fields are volatile so that thread sees the change.
        if ( intent != null && ( ACTION_PREFIX + "action.CANCEL" ).equals( intent.getAction() ) ) {
            cancelled = true;
            if ( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if ( expander != null ) expander.cancel();
            // Stops the service, so onDestroy also runs and cancels whatever is still pending.
            stopSelf();
        }
        return super.onStartCommand( intent, flags, startId );
    }
}
