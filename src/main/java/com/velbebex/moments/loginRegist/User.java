package com.velbebex.moments.loginRegist;

/**
 * The type of LoginPostParms's user. The account calls send a user's name and password as form
 * fields, so it has no members.
 */
public class User {
}
