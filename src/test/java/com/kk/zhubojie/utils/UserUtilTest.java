/*
 * Feeds fillUserFromJson account replies and checks which User fields it fills, plus the phone
 * rule that isPhoneNumber applies.
 */
package com.kk.zhubojie.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kk.zhubojie.db.entity.User;
import org.junit.Test;

/** The account reply that sync and login store: anchors carry their anchor fields, users don't. */
public class UserUtilTest {

    @Test
    public void anchorReplyFillsAnchorFields() {
        // is_anchor 1 sets user type 1 and copies anchor_id, platform_name and follower_count;
        // logo_image_url becomes the head URL.
        User user = UserUtil.fillUserFromJson("{\"is_anchor\":1,\"nickname\":\"Lin\",\"gender\":\"f\","
                + "\"description\":\"hi\",\"notice_count\":2,\"message_count\":3,\"anchor_id\":7,"
                + "\"platform_name\":\"YY\",\"like_count\":9,\"follower_count\":4,\"logo_image_url\":\"http://x/l\"}", new User());
        assertEquals(1, user.getUserType());
        assertEquals(7, user.getAnchorId());
        assertEquals("YY", user.getAnchorPlatName());
        assertEquals(4, user.getFollowerCount());
        assertEquals("http://x/l", user.getUserHeadUrl());
    }

    @Test
    public void userReplyLeavesAnchorFieldsAndDefaultsMissingOnes() {
        // With is_anchor 0 the anchor id stays 0, a null logo becomes an empty string, and the
        // absent age stays 0.
        User user = UserUtil.fillUserFromJson("{\"is_anchor\":0,\"nickname\":\"Wu\",\"gender\":\"m\","
                + "\"description\":\"\",\"notice_count\":0,\"message_count\":1,\"logo_image_url\":null}", new User());
        assertEquals(0, user.getUserType());
        assertEquals(0, user.getAnchorId());
        assertEquals("", user.getUserHeadUrl());
        assertEquals(0, user.getAge());
        assertEquals(1, user.getMessageCount());
    }

    @Test
    public void phoneNumbersAreElevenDigitsFromOne() {
        // Eleven digits starting with 1 pass; ten digits or a leading 2 fail.
        assertTrue(UserUtil.isPhoneNumber("13800000000"));
        assertFalse(UserUtil.isPhoneNumber("1380000000"));
        assertFalse(UserUtil.isPhoneNumber("23800000000"));
    }
}
