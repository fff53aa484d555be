/*
 * Base class for the Ant tasks here: it adds a quiet switch that mutes logging, resolves integer
 * message keys to text from the Minetra Ant resource bundle, and fails the build when a required
 * attribute is missing. The int-key log overloads fetch and format their text, then pass it to
 * log(String), so quiet mutes them too.
 */
package com.minetra.anttasks;

import com.minetra.messages.MinetraAntResourceBundle;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * The baseclass for all tasks done in Ant. All other
 * tasks overwrite this class. The class provides some
 * generalized utility methods.
 */

public abstract class MinetraBaseTask extends Task
{
    private boolean quiet;
    private ResourceBundle resourceBundle = MinetraAntResourceBundle.getBundle(MinetraAntResourceBundle.class.getName());

    public void setQuiet( boolean quiet) { this.quiet = quiet; }
    public boolean isQuiet(){ return quiet; }

    /**
     * Overwrite the message to get the quiet mode working
     */
    @Override
    public void log( String msg)
    {
        // Quiet mode has to be checked here because every other log overload ends up in this
        // method.
        if( !isQuiet())
        {
            super.log( msg);
        }
    }
    public void log( int key) { log( getResource( key)); }
    public void log( int key, String specification) { log( getResource( key, new String[] { specification})); }
    public void log( int key, Object[] specification) { log( getResource( key, specification)); }

    public String getResource( String key)
    {
        return resourceBundle.getString( key);
    }

    public String getResource( int key)
    {
        // The int key is converted with MinetraAntResourceBundle.asString before lookup, so
        // callers pass bare numbers such as 20000.
        return resourceBundle.getString( MinetraAntResourceBundle.asString( key));
    }

    public String getResource( int key, Object[] specification)
    {
        String pattern = getResource( key);
        // Placeholders in the pattern are filled in order from specification, so {0} receives
        // element 0.
        return MessageFormat.format( pattern, specification);
    }
    public static boolean getBoolean( String boolString)
    {
        boolean ret = false;
        // Only "true", "yes" and "on" in any letter case give true; any other text gives false,
        // and a null argument throws NullPointerException.
        if ( boolString.equalsIgnoreCase( "true") ||
            boolString.equalsIgnoreCase( "yes") ||
            boolString.equalsIgnoreCase( "on"))
        {
            ret = true;
        }
        return ret;
    }
    public void require( Object attribute, String attributeName)
    {
        // Only null fails; an empty string counts as present.
        if( attribute == null)
        {
            throw new BuildException( getResource( 20000, new String[]{ attributeName}));
        }
    }
}
