/*
 * Holds one tree node or a string in a single Object. type() reports which kind it is from the
 * value's runtime class. The as* casts throw ClassCastException on a non-null value of the other
 * kind and return null for an empty union.
 */
package app.roster;

public class Union{

	private Object value;
	
	public Union( TextNode contact ){
		this.value = contact;
	}

	public Union( TagNode group ){
		this.value = group;
	}

	public Union( String text ){
		this.value = new String( text );
	}
	
	public Union(){
		
	}
	
	// 0 - tag node, 1 - text node, 3 - empty, 4 - anything else
	public int type(){
		if ( value == null ){
			return 3;
		}else{
			if ( value instanceof TextNode ){
				return 1;
			}else if ( value instanceof TagNode ){
				return 0;
			}else{
				return 4;
			}
		}
	}
	
	

	public TextNode asTextNode(){
		return (TextNode) value;
	}

	public TagNode asTagNode(){
		return (TagNode) value;
	}
	
	
}
