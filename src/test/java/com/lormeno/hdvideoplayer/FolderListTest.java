package com.lormeno.hdvideoplayer;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class FolderListTest extends AppTestBase {

    @Test
    public void listsTheFoldersOfTheMediaStore() throws Exception {
        video("Movies", "b.mp4", 300, 65000);
        video("Movies", "a.mp4", 200, 5000);
        video("Camera", "c.mp4", 100, 1000);
        start();
        assertEquals(Arrays.asList("Camera", "Movies"), texts(R.id.rvVideoFolderList, R.id.tvFolderName));
        assertEquals(Arrays.asList("1 Video", "2 Videos"), texts(R.id.rvVideoFolderList, R.id.tvFolderVideoSize));
    }
}
