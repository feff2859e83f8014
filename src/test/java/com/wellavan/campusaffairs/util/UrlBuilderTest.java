package com.wellavan.campusaffairs.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlBuilderTest {

    @Test
    public void firstParameterOpensTheQueryAndTheRestAreJoined() {
        String url = new UrlBuilder("http://127.0.0.1:8080/api/", "GetStaffs")
                .withRole(2).withAppKey("ab12-cd34").withVersion("1.3.12")
                .withTimestamp(0L).withClientTimestamp(-1L).withId("7").getUrl();
        assertEquals("http://127.0.0.1:8080/api/GetStaffs/?role=2&appkey=ab12-cd34"
                + "&version=1.3.12&ts=0&csts=-1&id=7", url);
    }
}
