/*
 * Keeps one abstract value per variable reference and combines values. The static meet and join
 * call the operation on whichever operand is non-null. merge folds a new value into the stored one
 * with a value-propagation meet. deriveFor returns a copy of a stored value, adapted to the mode
 * and tagged with its source.
 */
package MisaNo;

import java.util.HashMap;

/*

Maps each variable reference to its abstract value (CV).

*/

public class ValueMap extends HashMap<VariableRef,AbstractValue> {

    /**
     * Gives null only when both operands are null; otherwise the first non-null operand's meet
     * receives the other, which may be null.
     */
    static public AbstractValue meet(AbstractValue v1, AbstractValue v2, PropagationMode mode, AnalysisContext pcontext)throws Exception{
        if(v1!=null){
            return v1.meet(v2,mode, pcontext);
        }else if(v2!=null){
            return v2.meet(v1,mode,pcontext);
        }else{
            return null;
        }
    }

    static public AbstractValue join(AbstractValue v1, AbstractValue v2, PropagationMode mode, AnalysisContext pcontext)throws Exception{
        if(v1!=null){
            return v1.join(v2,mode, pcontext);
        }else if(v2!=null){
            return v2.join(v1,mode,pcontext);
        }else{
            return null;
        }
    }



    public void merge(VariableRef var, AbstractValue val, AnalysisContext pcontext)throws Exception{
        // A null incoming value leaves any existing entry unchanged.
        if(val==null)return;
        AbstractValue previousVal = containsKey(var) ? get(var) : null;
        if(previousVal==null){
            put(var, val);
        }else{
            val=meet(previousVal, val, PropagationMode.ValuePropagation, pcontext);
            // A null meet result keeps the previous value rather than removing the entry.
            if(val!=null)put(var, val);
        }
    }


    public AbstractValue deriveFor(VariableRef ref, int methodid, PropagationMode mode, AnalysisContext pcontext)throws Exception{
        AbstractValue val, result;
        val = containsKey(ref) ? get(ref) : null;
        // meeting with null yields a copy of the stored value
        result = (val == null) ? null : val.meet(null,mode,pcontext);
        if(result!=null){
            result = result.adaptTo(mode);
        }
        if(result!=null){
            // A negative method id skips source tagging.
            if(methodid>=0){
                result.setSource(ref, methodid);
            }
        }
        return result;
    }
}
