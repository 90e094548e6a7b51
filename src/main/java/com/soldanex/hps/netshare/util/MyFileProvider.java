package com.soldanex.hps.netshare.util;

import androidx.core.content.FileProvider;

/**
 * Subclasses AndroidX FileProvider without changing any of its behaviour.
 */
public class MyFileProvider extends FileProvider {
}
