/*
 * Declares the operations a query operator supports on top of DataGroup: expanding group lists,
 * combining two items by a type code, naming, checking pushability, binding and compiling against
 * parameter and association tables, and resetting, setting depth and reporting determinism.
 */
package ObroVia;

import java.util.Hashtable;
import java.util.List;

/**
 * Interface for a query operator.
 */
interface QueryOperator extends DataGroup {

    List<DataGroup> expand(List<DataGroup> list);

    Value combine(Item item, Item item2, int type) throws Exception;

    String getSqlName();

    String getLabel();

    boolean canPush(Hashtable<String, Parameter> parameters, Hashtable<String, Association<Reference, Item>> associations);

    void bind(Item item, int idx, Hashtable<String, Parameter> parameters, Hashtable<String, Association<Reference, Item>> associations) throws Exception;

    CompiledQuery compile(ReportQuery query, int index, Hashtable<String, Parameter> parameters, Hashtable<String, Association<Reference, Item>> associations) throws Exception;

    void reset();

    void setDepth(int depth);

    boolean isDeterministic();

}
