package com.mivevo.lumihop.core.transfer;

import com.mivevo.lumihop.core.crypto.Crypto;
import com.mivevo.lumihop.protocol.ShareItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Turns the file paths a user picks into the {@code ShareItem} list the offer frame advertises, and
 * remembers where each item's bytes live on disk. A directory is walked and expanded into one item per
 * contained file, each keeping its relative path under the folder's own name. Hashing reads the whole
 * file, so callers should run this off the UI thread and report progress.
 */
public final class FileScan {

  private FileScan() {}

  /** A shared item and the path its bytes are read from (absolute, regular file). */
  public record Source(ShareItem item, Path file) {}

  /** Receives hashing progress so the UI can show a meter and stay responsive. */
  public interface Progress {
    void onScanning(Path file, long bytesDone, long totalBytes);
  }

  /**
   * Expand {@code roots} into a flat list of sources. Order is stable: roots in the given order, and
   * within a directory the files are sorted by path. Throws if a root does not exist.
   */
  public static List<Source> scan(List<Path> roots, Progress progress) throws IOException {
    List<Source> out = new ArrayList<>();
    for (Path root : roots) {
      Path abs = root.toAbsolutePath().normalize();
      if (!Files.exists(abs)) throw new IOException("no such file: " + root);
      if (Files.isDirectory(abs)) {
        String prefix = abs.getFileName().toString();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(abs)) {
          // The walk also yields the root and its subdirectories; only regular files become items.
          walk.filter(Files::isRegularFile)
              .sorted(Comparator.comparing(Path::toString))
              .forEach(files::add);
        }
        for (Path f : files) {
          // Separators are forced to '/', so a file at trip\a.jpg under folder Photos becomes
          // "Photos/trip/a.jpg" on every platform.
          String rel = prefix + "/" + abs.relativize(f).toString().replace('\\', '/');
          out.add(buildSource(f, rel, progress));
        }
      } else {
        out.add(buildSource(abs, abs.getFileName().toString(), progress));
      }
    }
    return out;
  }

  private static Source buildSource(Path file, String relPath, Progress progress) throws IOException {
    // The size taken here is both the advertised size and the progress total.
    long size = Files.size(file);
    String sha = sha256(file, size, progress);
    String name = file.getFileName().toString();
    return new Source(ShareItem.file(name, relPath, size, sha, guessMime(name)), file);
  }

  /** SHA-256 of a file, streamed in 1 MiB blocks. */
  public static String sha256(Path file, long size, Progress progress) throws IOException {
    MessageDigest md = Crypto.sha256Digest();
    byte[] buf = new byte[1 << 20];
    long done = 0;
    try (InputStream in = Files.newInputStream(file)) {
      int n;
      // The loop ends when read returns -1 at end of file.
      while ((n = in.read(buf)) > 0) {
        md.update(buf, 0, n);
        done += n;
        // Progress may be null, in which case hashing runs silently.
        if (progress != null) progress.onScanning(file, done, size);
      }
    }
    return Crypto.hex(md.digest());
  }

  /** Total bytes across a source list (the whole transfer, for the meter). */
  public static long totalBytes(List<Source> sources) {
    long t = 0;
    // Sums the sizes recorded at scan time, not the current sizes on disk.
    for (Source s : sources) t += s.item().size();
    return t;
  }

  /** A best-effort MIME label from the extension. */
  public static String guessMime(String filename) {
    // Lowercased first so "PHOTO.JPG" still maps to image/jpeg.
    String f = filename.toLowerCase(Locale.ROOT);
    int dot = f.lastIndexOf('.');
    // Only the last extension counts: "a.tar.gz" gives "gz", which falls to octet-stream. A name
    // with no dot gives an empty extension and the default.
    String ext = dot >= 0 ? f.substring(dot + 1) : "";
    return switch (ext) {
      case "jpg", "jpeg" -> "image/jpeg";
      case "png" -> "image/png";
      case "gif" -> "image/gif";
      case "webp" -> "image/webp";
      case "heic" -> "image/heic";
      case "mp4", "m4v" -> "video/mp4";
      case "mov" -> "video/quicktime";
      case "mkv" -> "video/x-matroska";
      case "mp3" -> "audio/mpeg";
      case "wav" -> "audio/wav";
      case "m4a" -> "audio/mp4";
      case "pdf" -> "application/pdf";
      case "zip" -> "application/zip";
      case "txt", "md" -> "text/plain";
      case "html", "htm" -> "text/html";
      case "json" -> "application/json";
      case "csv" -> "text/csv";
      case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
      case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
      case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
      default -> "application/octet-stream";
    };
  }
}
