package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.StandInGameServer;

/**
 * The host's part of the example, not a test: Robolectric plays Android, and the stand-in game
 * server plays the game's server. Run it with: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun
{
	@Test
	public void run() throws Exception
	{
		StandInGameServer server = StandInGameServer.start();
		System.setProperty("sgutil.standard_channel_server", server.host());
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		long end = System.currentTimeMillis() + 60000;
		while (!controller.get().isDone() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertTrue("the example did not reach its end", controller.get().isDone());
		controller.pause().stop().destroy();
		server.stop();
	}
}
