package com.pribezo.hazinasacco;

import com.pribezo.hazinasacco.authentication.SaccoVerify;
import com.pribezo.hazinasacco.base.LoginUserActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RegistrationTest extends AppTest {

    @Test
    public void aFirstStartOpensRegistration() throws Exception {
        assertEquals(SaccoVerify.class, nextScreen(start(LoginUserActivity.class)));
    }
}
