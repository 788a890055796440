/*
 * Saves one image URL to a file under the user's Downloads/reddit/subreddit/author/ folder, after
 * checking that the resolved path stays inside those directories. A file that already exists is
 * skipped. One redirect-following HttpClient is shared by all calls on the instance.
 */
package de.seldavio.redditdownloader;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

public class ImageDownloader  {


    private final HttpClient httpClient;
    private String path;

    public ImageDownloader(String subreddit) {
        this.httpClient = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL) // Wichtig: Wenn der Link zu einem anderen Server umleitet
                .build();
        // Ends in a slash and is built once. The subreddit folder is created right away, and the
        // mkdirs result is not checked.
        this.path = System.getProperty("user.home") + "/Downloads/reddit/"+subreddit+"/";

        new File(path).mkdirs();
    }

    public void downloadImage(String imageUrl, String destinationPath, String destinationFile) {

        try {
            // normalize resolves ".." segments, which lets the startsWith checks catch path
            // escapes.
            Path base = new File(path).toPath().toAbsolutePath().normalize();
            Path dir = base.resolve(destinationPath).normalize();
            Path target = dir.resolve(destinationFile).normalize();
            // An author like "../x" or an absolute path resolves outside base and is rejected. A
            // file name like "." resolves to dir itself and is rejected as well.
            if (!dir.startsWith(base) || !target.startsWith(dir) || target.equals(dir)) {
                System.err.println("Ungültiger Zielpfad: " + destinationPath + "/" + destinationFile);
                return;
            }
            File f = target.toFile();
            // Any existing file counts as done. The body handler writes the file whatever the
            // status, so a failed request's file is deleted below and fetched again on a later run.
            if(!f.exists()) {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(imageUrl))
                        .header("User-Agent",
                                "Mozilla/5.0 (RedditDownloader/0.1)")
                        .GET()
                        .build();


                System.out.println("Downloade: "+ imageUrl);

                // The author folder is created only when a download is actually about to happen.
                dir.toFile().mkdirs();
                // Streams the body straight into the target file. Redirects are followed, so the
                // status checked below is the final one.
                HttpResponse<Path> response = httpClient.send(request,
                        HttpResponse.BodyHandlers.ofFile(f.toPath()));


                // Any status other than 200 removes the file that was just written.
                if (response.statusCode() != 200) {
                    System.err.println(
                            "Fehler beim Download! HTTP Status: " + response.statusCode());
                    f.delete();
                }
            } else {
                System.out.println("Datei existiert bereit: "+f.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag so the caller can see it.
            Thread.currentThread().interrupt();
        }
    }


}
