/*
 * Program entry point that hands its arguments straight to Tissellator.main.
 */
package nl.velrero.tesselmaven;

public class MySuper {

    public static void main(String[] args) {
        Tissellator.main(args);
    }
    
}
