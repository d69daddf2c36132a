package com.zalletia.utils;

/**
 * Has no members. It shares its simple name with com.zalletia.remotedebug.Constants, so imports must
 * pick one.
 */
public class Constants {
}
