/*
 * Turns free text into lists of command strings and sizes CCF text. getCmdList splits on line
 * breaks. getConfigList drops square brackets, splits on commas and turns hyphens into commas.
 * Both methods pass each piece through stripComment twice, for ';' and then '#', and keep only the
 * non-empty results.
 */
package legacy.smart.util;

import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.ule.UleParameter;

import org.apache.commons.lang.StringUtils;

/**
 * utilita' per il museo x elaborare la lista di comandi
 * (quindi man.to. nel CCF )
 *
 */
public class MuseoTexUtil
{
  public MuseoTexUtil()
  {
  }

  public static List getCmdList(String tex) throws Exception
  {
    List cmdList = new ArrayList();
    if (StringUtils.isNotBlank(tex))
    {
      tex = tex.trim();
      // The pattern accepts Windows, Unix and old Mac line endings, so mixed input still splits
      // into one entry per line.
      String linee[] = tex.split("\\r?\\n|\\r");
      for (int i = 0; i < linee.length; i++)
      {
        String string = linee[i];
        String cmd = stripComment(string, ";");
        cmd = stripComment(cmd, "#");
        // A null result means the line began with a comment character, and an empty result means
        // the line was blank. Both are skipped.
        if (cmd != null && !cmd.equals(""))
          cmdList.add(cmd);
      }
    }
    return cmdList;
  }
  public static List getConfigList(String tex) throws Exception
  {
    List cmdList = new ArrayList();
    if (StringUtils.isNotBlank(tex))
    {
      tex = tex.trim();
      tex = tex.replace("[", "");
      tex = tex.replace("]", "");
      // Example: "[98.1-98.3,99]" becomes "98.1-98.3,99", which splits into "98.1-98.3" and "99".
      // The loop below then turns these into "98.1,98.3" and "99".
      String linee[] = tex.split(",");//(98.1,98.2)

      for (int i = 0; i < linee.length; i++) {
        if( linee[i].contains("-")){
          linee[i] = linee[i].replace("-", ",");
        }
      }

      for (int i = 0; i < linee.length; i++)
      {
        String string = linee[i];
        String cmd = stripComment(string, ";");
        cmd = stripComment(cmd, "#");
        if (cmd != null && !cmd.equals(""))
          cmdList.add(cmd);
      }
    }
    return cmdList;
  }

  /**
   * Returns the trimmed text before the first comment marker. If the marker is missing, it returns
   * the whole string trimmed. It returns null when the marker is the first character or the input
   * is null, so callers must test for null before using the result.
   */
  private static String stripComment(String string, String comment)
  {
    String ret = null;
    if(string ==null) {
      return ret;
    }
    int index = string.indexOf(comment);
    if (index == -1)
      ret = string.trim();
    else if (index > 0)
      ret = string.substring(0, index).trim();
    return ret;
  }

  /**
   * calcola la size del ccf dopo aver cancellato i commenti
   * e adeguarla a quella uleadjsize
   * @param _ccf String
   * @return int
   */
  public static int getCCFSize(String _ccf)
  {
    String ccf = UleParameter.stripComment(_ccf);
    int lenUle = ccf.length();
    // The length after comments are removed is padded by UleParameter.adjustLen.
    int adjLen = lenUle + UleParameter.adjustLen(lenUle);
    return adjLen;
  }

}
