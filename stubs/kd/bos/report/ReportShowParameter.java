// Stand-in for the host platform's ReportShowParameter: how to open a report form.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
