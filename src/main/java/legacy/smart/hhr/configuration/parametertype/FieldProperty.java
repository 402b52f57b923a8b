/*
 * A bindable bean of five string settings, all starting as empty strings, that tells its listeners
 * whenever any of them is set.
 */
package legacy.smart.hhr.configuration.parametertype;

import com.jgoodies.binding.beans.Model;

public class FieldProperty     extends Model {	
	


		private String type = "";
		private String lenthSep = "";
		private String separatorChar = "";
		private String includeSep = "";
		private String terminatorSeq = "";
		
		
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
			// Every setter fires the same "advchange" event with a null old value and the bean
			// itself as new value, so listeners hear of each set, even an unchanged one, and must
			// reread whichever field they need.
			firePropertyChange("advchange", null, this);
		}
		public String getLenthSep() {
			return lenthSep;
		}
		public void setLenthSep(String lenthSep) {
			this.lenthSep = lenthSep;
			firePropertyChange("advchange", null, this);
		}
		public String getSeparatorChar() {
			return separatorChar;
		}
		public void setSeparatorChar(String separatorChar) {
			this.separatorChar = separatorChar;
			firePropertyChange("advchange", null, this);
		}
		public String getIncludeSep() {
			return includeSep;
		}
		public void setIncludeSep(String includeSep) {
			this.includeSep = includeSep;
			firePropertyChange("advchange", null, this);
		}
		public String getTerminatorSeq() {
			return terminatorSeq;
		}
		public void setTerminatorSeq(String terminatorSeq) {
			this.terminatorSeq = terminatorSeq;
			firePropertyChange("advchange", null, this);
		}
		
		      
		
		

}
