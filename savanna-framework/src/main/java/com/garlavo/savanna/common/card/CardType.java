package com.garlavo.savanna.common.card;

/**
 * The credit card types, by the name a form gives for them
 * (see <code>GarlavoCreditCardValidator</code>).
 */
public class CardType
{
    public static final CardType VISA = new CardType("VISA");
    public static final CardType MASTERCARD = new CardType("MASTERCARD");
    public static final CardType AMEX = new CardType("AMEX");

    private String m_name;

    /**
     * Private: the three constants are the only instances, so == compares them.
     */
    private CardType(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }
}
