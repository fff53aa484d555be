package xDB_9_0_1;

import java.util.ArrayList;
import java.util.Stack;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * A stack of variable scopes.
 */
public class VariableScopeStack
{
    /**
     * This is one flat list of variables. Each mark is the list size when a scope was pushed, so a
     * scope is the tail added after its mark.
     */
    private Stack<Integer> scopeMarks = new Stack<Integer>();
    private Vector<NameEntry> variables = new Vector<NameEntry>();    
    
    
    /**
     * Start a scope for the purpose of variable scoping
     */
    public void pushScope()
    {
        scopeMarks.push(variables.size());
    }
    
    /**
     * Pop a scope
     */
    public void popScope()
    {
        // This drops every variable declared since the matching pushScope. Popping without a push
        // throws EmptyStackException.
        int oldsize = scopeMarks.pop().intValue();
        variables.setSize(oldsize);
    }
    
    /**
     * declare a variable in this scope
     * 
     * @param name the name of the variable
     */
    public NameEntry declareVariable(QName name, boolean unit, boolean declared)
    {
        NameEntry entry = new NameEntry(name, unit, declared);
        variables.add(entry);
        return entry;
    }

    /**
     * declare a variable in this scope
     * 
     * @param name the name of the variable
     */
    public NameEntry declareImportedVariable(QName name, boolean unit, boolean declared, boolean imported)
    {
        NameEntry entry = new NameEntry(name, unit, declared, imported);
        variables.add(entry);
        return entry;
    }
    
    /**
     * declare a non-declared variable in this scope
     * 
     * @param name the name of the variable
     */
    public NameEntry declareVariable(QName name, boolean unit)
    {
        return declareVariable(name, unit, false);
    }
    
    /**
     * Add a clone of this variable to this scope
     * 
     * @param var the variable entry to clone
     */
    public void cloneVariable(NameEntry var)
    {
        // The copy is flagged imported, and its rank is the original's index.
        NameEntry copy = new NameEntry(var.name, var.isUnit, var.isDeclared, true);
        copy.rank = var.index;
        variables.add(copy);
    }
    
	/**
	 * Look for a variable by name
	 * 
	 * @param name the name of the variable
	 * @return a NameEntry for this variable name, or null if the variable was
	 * 		not found
	 */
   public NameEntry findVariable(QName name)
    {
        // The search runs newest first, so an inner declaration shadows an outer one with the same
        // name. Each successful lookup also increments the entry's count.
        for (int i = variables.size()-1; i >= 0; i--)
        {
        	NameEntry entry = variables.get(i);
        	if (name.equals(entry.name))
        	{
        	    entry.count++;
        		return entry;
        	}
        }
        return null;    	
    }
   
    /**
     * Get a list of all the variables that are currently in scope 
     */
   public ArrayList<NameEntry> getVariables()
   {
	   ArrayList<NameEntry> result = new ArrayList<NameEntry>(variables.size());
	   result.addAll(variables);
	   return result;
   }

}
