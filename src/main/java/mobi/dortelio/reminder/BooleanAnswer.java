package mobi.dortelio.reminder;

/**
 * 
 * Classe per a permetre respondre afirmativament i negativament a qualcuna questio.
 * 
 */

public class BooleanAnswer {
	/**
	 * Both answers do nothing by default; callers override yes and no.
	 */
	void yes()
	{
		
	}
	void no()
	{
		
	}
}
