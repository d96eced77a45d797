import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startShowsRegistrationScreenWithTrial() throws Exception
	{
		MidletTestSupport.boot();

		assertEquals(MainMenuController.SCREEN_REGISTER, Main.app.currentScreen);
		assertSame(Form.class, Main.mainDisplay.getClass());
		Command trial = MidletTestSupport.command(Main.mainDisplay, 5);
		assertNotNull(trial);
		assertEquals(MainMenuController.strings.get(MainMenuController.TRIAL_KEY), trial.getLabel());
	}
}
