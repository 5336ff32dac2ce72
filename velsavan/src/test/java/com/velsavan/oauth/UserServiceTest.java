/*
 * Checks that registration rejects an empty password and weak passwords, each with its own fixed
 * message.
 */
package com.velsavan.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.velsavan.ZenData;
import com.velsavan.ZenResult;

import org.junit.jupiter.api.Test;

class UserServiceTest {
    private static final String RULE = "密码必须包含数字，大小写字符且不能少于8位";

    private static ZenResult register(String password) {
        return UserService.register(ZenData.create("username", "ann").put("password", password));
    }

    @Test
    void registerRefusesWeakPasswords() {
        assertEquals("密码不能为空", register("").getMessage());
        // Each sample breaks exactly one rule: too short at seven characters, no uppercase letter,
        // no lowercase letter, no digit.
        for (String weak : new String[]{"Abc1234", "abcdefg1", "ABCDEFG1", "Abcdefgh"}) {
            ZenResult result = register(weak);
            assertFalse(result.isSuccess());
            assertEquals(RULE, result.getMessage(), weak);
        }
    }
}
