/*
 * Checks one parse call against sample status lines: a well-formed line gives each number and the
 * title, and a line with only six fields, a non-numeric field or plain text gives null.
 */
package com.brisalix.jlab.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rule that the stream status in the track info rests on: the SHOUTcast status line of a
 * stream's 7.html page, field by field.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    @Test
    public void theStatusLineIsParsedFieldByField() {
        // Everything after the sixth comma is one field, so the title "A, B and C" keeps its own
        // commas.
        TrackMetadata metadata = MetadataFetchTask.parse("<html><body>3,0,9,50,2,128,A, B and C</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(9, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("A, B and C", metadata.getStreamTitle());
        // A line without the html wrapper still parses, and an empty seventh field gives an empty
        // title rather than null.
        assertEquals("", MetadataFetchTask.parse("1,1,1,1,1,1,").getStreamTitle());

        assertNull(MetadataFetchTask.parse("<html><body>1,1,1,1,1,1</body></html>"));
        assertNull(MetadataFetchTask.parse("1,1,one,1,1,1,Song"));
        assertNull(MetadataFetchTask.parse("<html><body>Not Found</body></html>"));
    }
}
