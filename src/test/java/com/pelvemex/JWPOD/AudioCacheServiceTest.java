/*
 * Robolectric tests for AudioCacheService and AudioCacheMap. They check that switching caches
 * saves the old entries and that a new service instance reloads them from file. They check that an
 * unreadable cache file broadcasts ERROR and leaves the in-memory map alone. They also check the
 * map's listener, path and parcel rules. Every service request is followed by TestHost.run before
 * anything is checked.
 */
package com.pelvemex.JWPOD;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;

import com.pelvemex.JWPOD.CacheItem.CacheState;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EP1 = "http://127.0.0.1/one/episode.mp3";
    private static final String EP2 = "http://127.0.0.1/two/episode.mp3";

    @Before
    public void setUp() {
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    @Test
    public void switchCacheSavesTheOldCacheThenLoadsTheNewOne() {
        AudioCacheService service = TestHost.cacheService;
        service.switchCache("a.dat");
        TestHost.run();
        service.setItemStatus(EP1, 1234, CacheState.PAUSED);
        service.setDownloaded(EP1, true);

        // Switching away saves a.dat, so EP1 must leave memory here yet survive on disk.
        service.switchCache("b.dat");
        TestHost.run();
        assertFalse(service.contains(EP1));

        // A fresh service instance shows the entry came from a.dat and not from the old object's
        // memory.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.switchCache("a.dat");
        TestHost.run();
        assertEquals(1234, next.getProgress(EP1));
        assertEquals(CacheState.PAUSED, next.getStatus(EP1));
        assertTrue(next.isCached(EP1));
    }

    @Test
    public void anUnreadableCacheFileIsAnErrorAndKeepsTheMap() throws IOException {
        OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bad.dat", Context.MODE_PRIVATE);
        // Three bytes that do not form a cache file.
        out.write(new byte[] {1, 2, 3});
        out.close();
        // Set before the switch, to show that the failed load leaves the existing map in place.
        TestHost.cacheService.setProgress(EP1, 5);

        TestHost.cacheService.switchCache("bad.dat");
        TestHost.run();

        assertTrue(FileDownloaderTest.names("com.pelvemex.JWPOD.AudioCache.broadcast.").contains("ERROR"));
        assertEquals(5, TestHost.cacheService.getProgress(EP1));
    }

    @Test
    public void mapRules() {
        AudioCacheMap map = new AudioCacheMap();
        final List<String> heard = new ArrayList<>();
        map.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheState status) {
                heard.add(status.name());
            }
        });
        map.setStatus(EP1, CacheState.QUEUED);
        // The repeated QUEUED produces no second callback.
        map.setStatus(EP1, CacheState.QUEUED);
        // Moving from QUEUED to DOWNLOADING together with progress is told once, as DOWNLOADING.
        map.setItemStatus(EP1, 10, CacheState.DOWNLOADING);
        map.setProgress(EP1, 20);
        // only changes of status are told
        assertEquals("[QUEUED, DOWNLOADING]", heard.toString());

        // each uri gets its own file in the cache folder, named from the uri
        String one = map.createPath(EP1);
        // createPath does not add an entry: only EP1 gets a file path set below, so the parcelled
        // copy has no EP2.
        String two = map.createPath(EP2);
        assertNotEquals(one, two);
        assertEquals(map.getCacheDirPath(), new File(one).getParent());
        assertTrue(new File(two).getName().endsWith("episode.mp3"));

        // the parcel form keeps every entry
        map.setFilePath(EP1, one);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The read position is rewound so createFromParcel reads from the first byte written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals(20, copy.getProgress(EP1));
        assertEquals(CacheState.DOWNLOADING, copy.getStatus(EP1));
        assertEquals(one, copy.getFilePath(EP1));
        assertFalse(copy.contains(EP2));
    }
}
