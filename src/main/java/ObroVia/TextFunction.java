package ObroVia;

public class TextFunction extends FunctionBase implements StringFunction{ 
	@Override
	public String evaluate(String str, String[] context) throws RequestException { 
	
		// Null or empty input returns an empty string before the flag argument is read.
		if (ConfigUtils.isEmpty(str)) return ""; 
		// The flag defaults to true when no argument is given.
		return ConfigUtils.normalize(str, (context.length > 0 && !ConfigUtils.toBoolean(context[0], true))?false:true);

	} 

}
