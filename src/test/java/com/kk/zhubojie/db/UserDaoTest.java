package com.kk.zhubojie.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.kk.zhubojie.db.entity.User;
import com.kk.zhubojie.utils.UserUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The local account store as login and logout use it: UserDao through the content resolver into
 * AnchorProvider (authority zhubojiedb), under the app's own Application.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDaoTest {

    private static User user(int id, String nickname) {
        User user = new User();
        user.setUserId(id);
        user.setNickname(nickname);
        user.setContact("13800000000");
        user.setSessionId("s-" + id);
        user.setUserType(1);
        return user;
    }

    /** The instance keeps the application, and so the store, of the test that made it first. */
    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(UserDao.class, "instance", null);
    }

    @Test
    public void loginInsertsOrUpdatesTheUserAndLogoutDeletesAll() {
        UserDao dao = UserDao.getInstance();
        // a first login inserts; the next one finds the row and updates it, as LoginActivity does
        assertTrue(dao.insertUser(user(42, "Lin")) > 0);
        dao.insertUser(user(7, "Wu"));
        User stored = dao.queryUser("user_id = ?", new String[] { "42" });
        assertEquals("Lin", stored.getNickname());
        assertEquals("s-42", stored.getSessionId());
        assertEquals(1, stored.getUserType());

        stored.setNickname("Lin2");
        assertEquals(1, dao.updateUser(UserUtil.toContentValues(stored), "user_id=" + 42, null));
        assertEquals("Lin2", dao.queryUser("user_id = ?", new String[] { "42" }).getNickname());
        assertEquals("Wu", dao.queryUser("user_id = ?", new String[] { "7" }).getNickname());

        // UserManager.logout deletes with no selection (an earlier test's worker may still store its user meanwhile)
        assertTrue(dao.deleteUser(null, null) >= 2);
        assertNull(dao.queryUser("user_id = ?", new String[] { "42" }));
        assertNull(dao.queryUser("user_id = ?", new String[] { "7" }));
    }
}
