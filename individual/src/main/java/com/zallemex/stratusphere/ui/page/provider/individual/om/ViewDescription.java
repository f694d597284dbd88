/*
 * Describes one view page with an id, a title, a disabled flag and a list of cards. Its JSON form
 * carries the cards only under "cards", built by getCards, because the card list field itself is
 * excluded from serialization. overrideI18NValues replaces the title with a localized value looked
 * up from a resource bundle, and clone builds a fresh instance whose cards are cloned one by one.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.om;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.zallemex.stratusphere.ui.page.manager.UiPageDescription;
import com.liquidwarelabs.objectbase.AbstractI18NOverrideable;

import java.io.Serializable;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ViewDescription extends AbstractI18NOverrideable implements UiPageDescription, Cloneable {
  private String id;
  private String title;

  @JsonIgnore
  private List<ViewCard> viewCards; // card must be json ignored
  @JsonProperty("cards")
  public List<Serializable> getCards() {
    return viewCards != null ? viewCards.stream().map(vc -> vc.getOverviewMetric() != null ? vc.getOverviewMetric() : vc)
      .collect(Collectors.toList()) : null;
  }

  private Boolean disabled;

  public Boolean getDisabled() {
    return disabled;
  }

  public void setDisabled(Boolean disabled) {
    this.disabled = disabled;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public List<ViewCard> getViewCards() {
    return viewCards;
  }

  public void setViewCards(List<ViewCard> viewCards) {
    this.viewCards = viewCards;
  }

  @Override
  public String toString() {
    return "ViewDescription{" +
        "id='" + id + '\'' +
        ", title='" + title + '\'' +
        ", viewCards=" + viewCards +
        ", disabled=" + disabled +
        '}';
  }

  public void overrideI18NValues(String keyPrefix, ResourceBundle bundle) throws MissingResourceException {
    // An empty or null prefix yields "", so for prefix "page" and id "v1" the first candidate is
    // "page.ViewDescription.v1", and with no prefix it is "ViewDescription.v1".
    String keyPrefixPrefix = StringUtils.isNotEmpty(keyPrefix) ? keyPrefix + "." : "";
    // The current title is read before setTitle runs, so title "Home" produces the language key
    // "title.Home", and it is also passed as the last argument; an empty title puts a null in the
    // language key list.
    setTitle(searchKeys(bundle, getUniqueKeys( // view description key
        Lists.newArrayList(
            keyPrefixPrefix + "ViewDescription." + getId(),
            keyPrefixPrefix + "ViewDescription",
            keyPrefixPrefix,
            "ViewDescription." + getId(),
            "ViewDescription",
            "common"
        ),
        Lists.newArrayList(   // lang key
            StringUtils.isNotEmpty(getTitle()) ? "title." + getTitle() : null,
            "title"
        )
    ), getTitle()));
  }

  @Override
    public ViewDescription clone() {
      ViewDescription newDesc = new ViewDescription();
      newDesc.setId(getId());
      newDesc.setTitle(getTitle());
    // A null card list stays null in the copy; otherwise every card is cloned, so changing the
    // copy's cards leaves this instance's cards untouched.
    if (getViewCards() != null)
      newDesc.setViewCards(getViewCards().stream().map(ViewCard::clone).collect(Collectors.toList()));
      newDesc.setDisabled(getDisabled());
      return newDesc;
    }
}
