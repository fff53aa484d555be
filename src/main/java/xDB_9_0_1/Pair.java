package xDB_9_0_1;

import java.io.Serializable;

/**
 * A generic class that creates a pair of two objects of given type. 
 * 
 * @param <U> the class of a first element stored in the pair
 * @param <V> the class of a second element stored in the pair
 *
 */
public final class Pair<U,V> implements Serializable{

	/**
	 * First member of the pair.
	 */
	public final U first;
	
	/**
	 * Second member of the pair.
	 */
	public final V second;
	
	/**
	 * Static factory method for creating two-element tuples.
	 * 
	 * @param fst first element of tuple
	 * @param scnd second element of tuple
	 */
	public static <U,V> Pair<U,V> of(U fst,V scnd){
		return new Pair<U,V>(fst, scnd);
	}
	
	/**
	 * The pair stores the given references and copies nothing, so it is immutable only as far as U
	 * and V are.
	 */
	public Pair(U fst,V scnd){
		this.first = fst;
		this.second = scnd;		
	}
	
	@Override
	public int hashCode() {
		// A null member hashes as 0, matching equals. Example: Pair.of(null, null) gives 31 * (31
		// * 1 + 0) + 0 = 961.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((first == null) ? 0 : first.hashCode());
		result = prime * result + ((second == null) ? 0 : second.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Pair is final, so comparing classes here works the same as an instanceof check.
		if (getClass() != obj.getClass())
			return false;
		Pair<?, ?> other = (Pair<?, ?>) obj;
		if (first == null) {
			if (other.first != null)
				return false;
		} else if (!first.equals(other.first))
			return false;
		if (second == null) {
			if (other.second != null)
				return false;
		} else if (!second.equals(other.second))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Null members print as "null", for example (a,null).
		return "(" + first + "," + second + ")";
	}
	
}
