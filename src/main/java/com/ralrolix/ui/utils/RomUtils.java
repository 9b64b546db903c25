/*
 * Declares a method annotation with source retention, so it is not kept in compiled classes, and
 * an empty inner class.
 */
package com.ralrolix.ui.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Rom工具类
 */
public class RomUtils {
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.METHOD)
    public @interface RomName {

   }

    public class AvailableRomType {

   }
}
