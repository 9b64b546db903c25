/*
 * Class with no fields or methods; only the default constructor exists.
 */
package com.ralrolix.manager;

public class UserInfoManager {
}
