/*
 * Lists parameters whose actual value differs from the default and that are enabled.
 */
package legacy.smart.remote.command.report;

import legacy.smart.hhr.configuration.Parameter;

import org.dom4j.Document;

public class NotDefaultParams extends ParamsCommand {

    public NotDefaultParams(Document document) {
        super(document);
    }

    @Override
    protected boolean testParam(Parameter param) {
        return param.isActualValueNotDefault() && param.isEnableState();
    }
}
