// Stand-in for the Dart side: the test that the start command runs under Robolectric; it plays the
// calls file named by -Dcalls.
package dartside;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DartSide {
    @Test
    public void play() throws Exception {
        CallsPlayer player = new CallsPlayer(System.out);
        player.start();
        player.play(Files.readAllLines(Paths.get(System.getProperty("calls"))));
    }
}
