/*
 * Stores byte files under relative paths, whose "/" segments become subdirectories; the local
 * implementation maps them below one base directory.
 */
package com.telralix.cat.bomxray.modelstore

import java.io.File

/**
 * Files by relative, slash-separated path.
 */
interface FileStore {
  fun write(path: String, bytes: ByteArray)

  /**
   * The file's bytes; null when absent.
   */
  fun read(path: String): ByteArray?
}

class LocalFileStore(private val baseDir: File) : FileStore {
  override fun write(path: String, bytes: ByteArray) {
    // Parent directories are created first; an existing file is overwritten.
    File(baseDir, path).apply { parentFile.mkdirs() }.writeBytes(bytes)
  }

  /**
   * A missing path or a directory both read as null.
   */
  override fun read(path: String): ByteArray? = File(baseDir, path).takeIf { it.isFile }?.readBytes()

  override fun toString() = "LocalFileStore($baseDir)"
}
