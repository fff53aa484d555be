/*
 * Implements the create-federation command. It reads the bootstrap path, an optional log directory
 * and page size, the superuser password and an optional license key, and creates the federation
 * through the inherited userAction. If a key was given, it then opens a superuser session on the
 * new federation to store it.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.File;

import xDB_9_0_1.CommandLine;
import xDB_9_0_1.ConfigurationException;
import xDB_9_0_1.SessionCommand;

public class MinetraCreateFederation extends CommandLine
  {
  public MinetraCreateFederation()
    {
    super("create a federation");
    }

  @Override
  public boolean usesFederation()
    {
    return true;
    }

  @Override
  public void addStandardOptions()
    {
    super.addStandardOptions();
    addTypedOption('f',"federation","bootstrap file path",String.class);
    addTypedLongOption("log","log directory path",String.class);
    addTypedLongOption("pagesize","federation pagesize",Integer.class);
    addTypedLongOption("licensekey","license key",String.class);
    // The password option's name depends on legacy mode; execute checks the same flag, so it reads
    // the option that was registered.
    if (isLegacyMode())
      {
      addValueOption('\0', "passwd", "Initial superuser password");
      }
    else
      {
      addValueOption('\0', "supasswd", "initial superuser password");
      }
    }

  @Override
  public void execute(CommandContext context) throws Exception
    {
    String bootstrapFile = context.getRequiredValue("federation");
    
    // A path with the minetra: prefix is rejected, because creation needs a local bootstrap file.
    if (bootstrapFile.startsWith("minetra:"))
      throw new ConfigurationException("Expected the local file path of a federation, got " + bootstrapFile);
    
    String logDirectory = context.getOptionalValue("log");

    int pagesize; 
    // Without the option the page size is 4096; a given value is read with getIntOrZero.
    if(context.getOptionalValue("pagesize")!=null)    
      pagesize = context.getIntOrZero("pagesize");
    else
      pagesize = 4096;
    
    String passwd;
    if (isLegacyMode())
      {
      passwd = context.getRequiredValue("passwd");
      }
    else
      {
      passwd = context.getRequiredValue("supasswd");
      }

    userAction.createFederation(bootstrapFile, logDirectory, pagesize, passwd);
       
    String license = context.getOptionalValue("licensekey");
    setLicense(license,bootstrapFile, passwd);
    
    context.verbose("Created federation at " + new File(bootstrapFile).getAbsolutePath());
    }

  /**
   * Does nothing for a null license. Otherwise it connects to the bootstrap file as superuser and
   * stores the key in one transaction. The finally block terminates the session and closes the
   * driver even when connecting or setting the key fails, in which case commit is never reached.
   */
  public static void setLicense(String license, String bootstrapFile, String suPasswd)
    {
    if(license!=null)
      {
      MinetraDriverIf minetraDriver = MinetraDriverFactory.getDriver(bootstrapFile);
      
      minetraDriver.init(1024);
    
      MinetraSessionIf session = minetraDriver.createSession();
      
      try
        {
        session.connect(SessionCommand.SUPERUSER_NAME,suPasswd,null);
        session.begin();
        
        MinetraFederationIf federation = session.getFederation();
      
        federation.setLicenseKey(license);
        
        session.commit();
        }
      finally
        {
        session.terminate();
        minetraDriver.close();
        }
      }
    }
  
  @Override
  public String getCommandName()
    {
    // Cmd registers this command under this name and looks it up by the word typed.
    return "create-federation";
    }
  }
