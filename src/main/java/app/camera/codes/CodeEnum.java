/*
 * Enum of four constants, each holding a fixed integer code that getCode returns.
 */
package app.camera.codes;

public enum CodeEnum {
   L(1),
   M(0),
   Q(3),
   H(2);

   private final int code;
   private static final CodeEnum ORDER[] = {M, L, H, Q};
   CodeEnum(int code){
     this.code = code;
   }

   public int getCode(){
      return code;
   }

}
