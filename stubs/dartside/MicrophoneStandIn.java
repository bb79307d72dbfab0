// Stand-in for the device's microphone: a recorder that writes what it hears (silence) to its output
// file as AMR narrowband, one no-data frame per 20 ms recorded, and tells the device's player how long
// the recording lasts. Named in robolectric.properties as a shadow of MediaRecorder.
package dartside;

import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaRecorder.class)
public class MicrophoneStandIn extends ShadowMediaRecorder {
    private long startTime;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startTime = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long millis = SystemClock.uptimeMillis() - startTime;
        byte[] frames = new byte[(int) (millis / 20)];
        Arrays.fill(frames, (byte) 0x7C);
        // The output file is written only here at stop, unlike a real MediaRecorder, which writes
        // it while recording.
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            out.write(frames);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File(getOutputPath()))), new ShadowMediaPlayer.MediaInfo((int) millis, 0));
    }
}
