/*
 * Stand-in for the yt-dlp Android library's engine and for YouTube behind it, neither of which can be
 * had here. It serves videos from the folder that the system property ytdlp.library names:
 * <id>.info.json holds a video's metadata as yt-dlp prints it, <id>.<ext> the video's file. The id is
 * the URL's v parameter, else its last path segment. With --dump-single-json a run prints that JSON;
 * otherwise it copies the file whose extension the --format selector names to the output template,
 * reporting progress as it goes. A video or file that is not there ends with exit code 1 and a
 * yt-dlp-style ERROR: line. Other options are accepted and have no effect.
 */
package dev.ffmpegkit_maintained.ytdlp;

import android.content.Context;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class YtDlp {
    private static final Pattern FORMAT_EXTENSION = Pattern.compile("ext=(\\w+)");
    private static final ExecutorService ENGINE = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "yt-dlp stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private YtDlp() {}

    /** The real library prepares its Python here; the stand-in has nothing to prepare. */
    public static void init(Context context) {}

    /** Runs the request on a thread of its own; cancel(true) on the future stops a download. */
    public static Future<YtDlpResponse> executeAsync(YtDlpRequest request, DownloadProgressCallback callback) {
        return ENGINE.submit(() -> execute(request, callback));
    }

    private static YtDlpResponse execute(YtDlpRequest request, DownloadProgressCallback callback)
            throws IOException, InterruptedException {
        String id = videoId(request.url);
        String library = System.getProperty("ytdlp.library");
        File info = library == null ? null : new File(library, id + ".info.json");
        if (info == null || !info.exists()) return failure(id, "Video unavailable");
        if (request.options.contains("--dump-single-json")) {
            return new YtDlpResponse(0, new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8), "");
        }
        String format = request.option("--format");
        Matcher extension = FORMAT_EXTENSION.matcher(format == null ? "" : format);
        File source = extension.find() ? new File(library, id + "." + extension.group(1)) : null;
        if (source == null || !source.exists()) return failure(id, "Requested format is not available");
        File target = new File(request.outputTemplate.replace("%(ext)s", extension.group(1)));
        String lastLine = copy(source, target, callback);
        return new YtDlpResponse(0, "[download] Destination: " + target + "\n" + lastLine + "\n", "");
    }

    private static String videoId(String url) {
        URI uri = URI.create(url);
        if (uri.getRawQuery() != null) {
            for (String part : uri.getRawQuery().split("&")) {
                if (part.startsWith("v=")) return part.substring(2);
            }
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String copy(File source, File target, DownloadProgressCallback callback)
            throws IOException, InterruptedException {
        long total = source.length();
        long copied = 0;
        long started = System.nanoTime();
        String line = "";
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(target)) {
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (Thread.interrupted()) throw new InterruptedException();
                output.write(buffer, 0, read);
                copied += read;
                float percent = total > 0 ? copied * 100f / total : -1f;
                // Time per byte so far, times the bytes still to come.
                long eta = Math.round((total - copied) * ((System.nanoTime() - started) / 1e9) / copied);
                line = String.format(Locale.ROOT, "[download] %5.1f%% of %d bytes ETA %d s", percent, total, eta);
                if (callback != null) callback.onProgressUpdate(percent, eta, line);
            }
        } catch (IOException | InterruptedException error) {
            target.delete();
            throw error;
        }
        return line;
    }

    private static YtDlpResponse failure(String id, String reason) {
        return new YtDlpResponse(1, "", "ERROR: [youtube] " + id + ": " + reason + "\n");
    }
}
