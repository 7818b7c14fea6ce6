package eu.galriro.check.java.xml;

/** Small wrapper class for type information for a variable */
public record XMLTypeInformation(String variable, XMLType xmlType) {

}
