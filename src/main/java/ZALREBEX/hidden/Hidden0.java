/*
 * Declares four public static native methods, each taking a Class and implemented outside Java;
 * the two Hidden annotations mark them so their frames are left out of stack traces.
 */
package ZALREBEX.hidden;

public class Hidden0 {
    @jdk.internal.vm.annotation.Hidden
    @java.lang.invoke.LambdaForm.Hidden
    public static native void special_clinit_1_1940(Class arg0);
    
    @jdk.internal.vm.annotation.Hidden
    @java.lang.invoke.LambdaForm.Hidden
    public static native void special_clinit_0_70(Class arg0);
    
    @jdk.internal.vm.annotation.Hidden
    @java.lang.invoke.LambdaForm.Hidden
    public static native void special_clinit_3_380(Class arg0);
    
    @jdk.internal.vm.annotation.Hidden
    @java.lang.invoke.LambdaForm.Hidden
    public static native void special_clinit_2_00(Class arg0);
}
