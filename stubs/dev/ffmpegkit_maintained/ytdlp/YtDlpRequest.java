/*
 * Stand-in for the yt-dlp Android library's request, which no registry reached here serves: a URL,
 * yt-dlp's command-line options in order, and the output template. Only what YTDL calls is here.
 */
package dev.ffmpegkit_maintained.ytdlp;

import java.util.ArrayList;
import java.util.List;

public class YtDlpRequest {
    final String url;
    final List<String> options = new ArrayList<>();
    String outputTemplate;

    public YtDlpRequest(String url) {
        this.url = url;
    }

    public YtDlpRequest addOption(String name) {
        options.add(name);
        return this;
    }

    public YtDlpRequest addOption(String name, String value) {
        options.add(name);
        options.add(value);
        return this;
    }

    public YtDlpRequest setOutputTemplate(String path) {
        outputTemplate = path;
        return this;
    }

    /** The value that follows the option name, or null when the request lacks it. */
    String option(String name) {
        int index = options.indexOf(name);
        return index >= 0 && index + 1 < options.size() ? options.get(index + 1) : null;
    }
}
