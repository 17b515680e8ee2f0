/*
 * Subclasses FileProvider without overriding anything, so all of its behavior comes from
 * FileProvider.
 */
package com.belritro.xiaobo.base;

import android.support.v4.content.FileProvider;

public class MyProvider extends FileProvider {
}
