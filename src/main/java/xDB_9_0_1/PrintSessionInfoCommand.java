/*
 * Implements the "info" command, which gets a driver from the default bootstrap or from the file
 * named by the optional federation option, initializes it if it is not yet initialized, and prints
 * its session information to standard output.
 */
package xDB_9_0_1;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;

import java.io.PrintWriter;

/**
 * Prints session information of a federation's driver.
 * 
 */
public class PrintSessionInfoCommand extends CommandLine
{
	
	public PrintSessionInfoCommand()
	{
		super("print session information");
	}
	
	@Override
	public void addStandardOptions()
	{
		super.addStandardOptions();
		addTypedLongOption("federation", "Bootstrap file path", String.class);
	}
	
	@Override
	public void execute(CommandContext context) throws Exception
	{
		String bsFile=context.getOptionalValue("federation");
		MinetraDriverIf driver;
		if (bsFile==null){
			driver=MinetraDriverFactory.getDriver();
		}else{
			driver=MinetraDriverFactory.getDriver(bsFile);		
		}
		// A driver that already reports itself initialized, for instance from earlier use, is not
		// initialized again.
		if (!driver.isInitialized())
		{
			driver.init(8);
		}
		PrintWriter pw=new PrintWriter(System.out);
		driver.printSessionInformation(pw);
	}
	
	@Override
	public String getCommandName()
	{
		return "info";
	}
}
