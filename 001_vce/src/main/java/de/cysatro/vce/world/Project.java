package de.cysatro.vce.world;

import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.webservices.RequestException;

import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;

@Entity
@PrimaryKeyJoinColumn(name = "id")
public class Project extends MasterBean {

    //Konstruktor für die Klasse Projekt
    public Project(){
        // 331 is the type Person.addProject uses to look up projects by name.
        this.setType(VCEType.PROJECT);
        this.setContainerType(VCEType.PROJECT_CONTAINER);

        //Gruppenflag ist gesetzt
        this.setGroup(true);

        this.addRelatedType(VCEType.PUPIL);
    }

    @Override
    public Integer getFlagPrioLevel() {
        return Flags.FLAG_PRIO_LESSON;
    }

    //Methode für das Erstellen und Updaten von Projekten
    public MasterBean doCreateUpdate() throws RequestException {
        // Projects are flagged as groups, so they use the shared group save.
        return defaultGroupCreateUpdate();
    }

}
