/*
 * Lists parameters marked to be written to the device. A parameter inside a PackParameter is
 * listed only when the pack is marked too.
 */
package legacy.smart.remote.command.report;

import legacy.smart.hhr.configuration.PackParameter;
import legacy.smart.hhr.configuration.Parameter;

import org.dom4j.Document;

public class ModifiedParamsCommand extends ParamsCommand {

    public ModifiedParamsCommand(Document document) {
        super(document);
    }

    @Override
    protected boolean testParam(Parameter param) {
        boolean add = false;
        // Example: a pack not marked to write hides all its children, even marked ones; a
        // parameter with no parent, or a non-pack parent, is judged alone.
        if (param.hasParent() && (param.getParent() instanceof PackParameter)) {
            PackParameter pack = (PackParameter) param.getParent();
            boolean packToAdd = pack.isValueToWrite();
            if (packToAdd) {
                add = param.isValueToWrite();
            }
        } else {
            add = param.isValueToWrite();
        }
        return add;
    }
}
